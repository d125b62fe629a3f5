package com.zennono.biosignal.bridge

import org.json.JSONObject

/**
 * 요약의 모션이 주어진 패킷 ID에서 왔는지 확인한다.
 */
object FitnessPacketIdentity {
  /** 요약의 원본 패킷 ID가 비어 있지 않고 canonicalPoseId와 같을 때만 참이다. */
  fun matches(summary: JSONObject, canonicalPoseId: String?): Boolean =
    summary.optJSONObject("motion")?.optString("sourcePacketId").orEmpty()
      .let { it.isNotBlank() && it == canonicalPoseId }
}
