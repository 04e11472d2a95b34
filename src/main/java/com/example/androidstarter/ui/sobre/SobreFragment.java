/*
 * Inflates the about screen layout and, as RedefinirFragment does, resets MainActivity's
 * logoutCount and home fields each time the view is created.
 */
package com.example.androidstarter.ui.sobre;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.example.androidstarter.MainActivity;
import com.example.androidstarter.R;

public class SobreFragment extends Fragment {

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        MainActivity.logoutCount = 0;
        MainActivity.home = false;
        View root = inflater.inflate(R.layout.fragment_sobre, container, false);
        return root;
    }
}
