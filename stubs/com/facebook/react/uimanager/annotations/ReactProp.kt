// Stand-in for React Native's prop annotation: the host sets the prop of this name through the method.
package com.facebook.react.uimanager.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactProp(val name: String)
