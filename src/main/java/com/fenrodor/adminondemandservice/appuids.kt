/*
 * Wraps one user id, with the no-arg constructor that Firebase class mapping requires.
 */
package com.fenrodor.adminondemandservice

class appuids {
    var uid: String = ""

    constructor() {

    }

    constructor(uid: String) {
        this.uid = uid
    }

}
