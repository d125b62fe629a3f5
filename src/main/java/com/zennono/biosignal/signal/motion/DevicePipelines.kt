package com.zennono.biosignal.signal.motion
