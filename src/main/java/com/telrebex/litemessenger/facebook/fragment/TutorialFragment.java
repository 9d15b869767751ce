/*
 * Shows one tutorial page, built from a page number and two string resource ids. The static
 * factory packs these values into the fragment's arguments. onCreate reads them back into fields,
 * onCreateView picks the layout from the page number, and onViewCreated fills the text and title
 * views. That order matters: the fields must be set in onCreate before the view callbacks use
 * them.
 */
package com.telrebex.litemessenger.facebook.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrebex.litemessenger.facebook.R;

public class TutorialFragment extends Fragment{

    private static final String PAGE = "page";
    private int mPage;
    public static final String TEXT_KEY = "tutorial_text_key";
    public static final String TITLE_KEY = "tutorial_title_key";
    private TextView textView;
    private TextView titleView;

    private int textResourceId;
    private int titleResourceId;

    /**
     * The values go into the arguments Bundle rather than only into fields, because the framework
     * keeps arguments when it recreates the fragment and the no-argument constructor is used.
     */
    public static TutorialFragment instantiate(int textResourceId,int resTileId,int page) {
        TutorialFragment fragmentTutorial = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt(TEXT_KEY, textResourceId);
        args.putInt(PAGE, page);
        args.putInt(TITLE_KEY,resTileId);
        fragmentTutorial.setArguments(args);
        return fragmentTutorial;
    }

    public TutorialFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field stays 0, so page 0 selects the first layout.
        if (getArguments() != null) {
            textResourceId = getArguments().getInt(TEXT_KEY);
            titleResourceId = getArguments().getInt(TITLE_KEY);
            mPage = getArguments().getInt(PAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId;
        // Pages 0 and 1 get their own layouts; every other value, negative ones included, falls
        // through to the third layout.
        switch (mPage){
            case 0:
                layoutId = R.layout.fragment_tutorial1;
                break;
            case 1:
                layoutId = R.layout.fragment_tutorial2;
                break;
            default:
                layoutId = R.layout.fragment_tutorial3;
                break;
        }
        View view = inflater.inflate(layoutId,container,false);
        // The page number is stored as the root view's tag, so code holding only the view can tell
        // which page it shows.
        view.setTag(mPage);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each of the three layouts must contain both text_view_tutorial and tutorial_title, or
        // findViewById returns null here.
        textView = (TextView) view.findViewById(R.id.text_view_tutorial);
        textView.setText(textResourceId);

        titleView = (TextView) view.findViewById(R.id.tutorial_title);
        titleView.setText(titleResourceId);
    }
}
