/*
 * Wraps a single CommunicationPreferences value under the communication_preference property name.
 */
package com.telvetro.hep.go.network.json

class CommunicationPreferencesPost ( val communication_preference: CommunicationPreferences)
