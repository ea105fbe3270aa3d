/*
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. It prints each message
 * it is handed, so a run shows what the game would receive.
 */
package com.unity3d.player;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }
}
