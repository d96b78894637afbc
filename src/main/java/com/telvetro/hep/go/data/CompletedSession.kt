/*
 * Plain holder for a finished session's time text, bucket name and a mutable list of string,
 * string and flag triples.
 */
package com.telvetro.hep.go.data

import com.newrelic.agent.android.instrumentation.Instrumented

@Instrumented
class CompletedSession {
    var sessionTime: String = ""
    var sessionBucketName: String = ""
    var thumbnails: MutableList<Triple<String, String, Boolean>> = ArrayList()
}
