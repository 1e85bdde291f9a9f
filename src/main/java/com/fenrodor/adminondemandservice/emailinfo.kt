/*
 * Wraps one requesting user's id, with an empty constructor for Firebase class mapping.
 */
package com.fenrodor.adminondemandservice

class emailinfo {
    var Reuid: String = ""

    constructor() {

    }

    constructor(Reuid: String) {
        this.Reuid = Reuid
    }
}
