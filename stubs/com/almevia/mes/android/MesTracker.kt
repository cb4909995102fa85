// Stand-in for the event tracker (com.almevia.mes): keeps and logs the events it is given.
package com.almevia.mes.android

import android.util.Log

class MesEvent(val name: String, val fields: Map<String, Any?>)

class MesTracker {
    val events = mutableListOf<MesEvent>()

    fun track(name: String, fields: Map<String, Any?>) {
        events += MesEvent(name, fields)
        Log.i("MesTracker", "$name $fields")
    }
}
