// Stand-in for ChatKit (com.stfalcon.chatkit), which is not served: the members the app calls.
package com.stfalcon.chatkit.commons.models;

/** The author of a message. */
public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}
