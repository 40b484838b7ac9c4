/*
 * Shows one intro page made of a picture, a caption and a second picture, each given as a resource
 * id. The factory puts the three ids into the fragment's argument bundle, onCreate copies them
 * into fields, and onCreateView binds them to the inflated layout, so they come back from the
 * arguments whenever the framework recreates the fragment.
 */
package com.peldetia.android.cafe.v1.setup.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.peldetia.android.R;

public class IntroContentFragment extends Fragment {
    private static final String ARG_IMAGE = "IMAGE";
    private static final String ARG_TEXT = "TEXT";

    private static final String ARG_TEXTIMAGE = "TEXTIMGAE";

    private int imgId;
    private int txtId;
    private int txtimgId;


    /**
     * The ids travel in the arguments, not in constructor parameters, because the framework
     * rebuilds fragments with the no-argument constructor and restores only the arguments.
     */
    public static IntroContentFragment newInstance(int imgId, int txtId, int txtimgId){
        IntroContentFragment fragment = new IntroContentFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_IMAGE,imgId);
        args.putInt(ARG_TEXT, txtId);
        args.putInt(ARG_TEXTIMAGE, txtimgId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments all three ids keep their default of 0.
        if (getArguments() != null){
            imgId = getArguments().getInt(ARG_IMAGE);
            txtId = getArguments().getInt(ARG_TEXT);
            txtimgId = getArguments().getInt(ARG_TEXTIMAGE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.intro_fragment, container, false);
        ((ImageView)root.findViewById(R.id.fragment_img)).setImageResource(imgId);
        ((TextView)root.findViewById(R.id.intro_txt)).setText(txtId);
        ((ImageView)root.findViewById(R.id.intro_image)).setImageResource(txtimgId);
        return root;
    }
}
