/*
 * Stand-in for the Unity engine's message call to game scripts: it prints each message (object,
 * method, data) and keeps it, so that a run can read what the game received.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String data) {
        System.out.println("[Unity] " + gameObject + "." + method + "(" + data + ")");
        synchronized (messages) {
            messages.add(new String[] {gameObject, method, data});
        }
    }
}
