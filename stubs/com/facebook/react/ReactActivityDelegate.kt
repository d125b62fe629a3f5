// Stand-in for React Native's activity delegate, which would start the JS surface named by the activity.
package com.facebook.react

open class ReactActivityDelegate(val activity: ReactActivity, val mainComponentName: String?)
