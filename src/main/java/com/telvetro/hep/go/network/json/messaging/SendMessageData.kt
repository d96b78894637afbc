/*
 * Mutable sent-message record; id, content and threadId default to empty, while created_at and
 * sender default to null.
 */
package com.telvetro.hep.go.network.json.messaging

import java.util.Date

class SendMessageData {

    //      {"id":"25613416","created_at":"2018-12-28T21:23:48.671Z","content":"Hi"}
    var id: String = ""

    var created_at: Date? = null

    var content: String = ""

    var threadId: String = ""

    var sender: Sender? = null
}
