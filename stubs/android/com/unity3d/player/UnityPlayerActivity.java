/*
 * Stand-in for the Unity engine's player activity (the engine is not here): it shows a plain view
 * where the game would render, and says that the player started.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("Unity player");
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.BLACK);
        view.setTextColor(Color.WHITE);
        setContentView(view);
        System.out.println("[Unity] player started in " + getClass().getName());
    }
}
