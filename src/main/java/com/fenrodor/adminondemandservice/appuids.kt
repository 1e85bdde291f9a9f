package com.fenrodor.adminondemandservice

class appuids {
    @get:JvmName("getuid")
    @set:JvmName("setuid")
    var uid: String = ""

    constructor() {

    }

    constructor(uid: String) {
        this.uid = uid
    }

}
