// Stand-in for the app runtime's io.dcloud.uniapp.vue.shared helpers.
package io.dcloud.uniapp.vue.shared

// JavaScript truthiness
fun isTrue(value: Any?) = value != null && value != false && value != 0 && value != ""
