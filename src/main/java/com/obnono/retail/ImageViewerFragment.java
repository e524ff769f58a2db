/*
 * Shows a drawable resource, passed by id in the arguments bundle, as a full-width image inside a
 * scrollable alert dialog with a black strip holding a close icon. onCreate reads the id before
 * onCreateDialog builds the view tree, so the arguments must be set before the fragment is shown.
 * The built dialog is kept in a field so that the close icon's click listener can dismiss it.
 */
package com.obnono.retail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class ImageViewerFragment extends DialogFragment {

    public static final String RESOURCE_IMAGE = "resource_image";
    /**
     * Drawable resource id to display; it stays 0 when no arguments bundle was set.
     */
    int resourceImage;
    AlertDialog dialog;

    public ImageViewerFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment instance, and so the image id it read, across configuration changes
        // instead of recreating it.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt returns 0 when the key is absent.
            resourceImage = args.getInt(RESOURCE_IMAGE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ScrollView view = new ScrollView(getActivity());
        RelativeLayout mainLayout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        RelativeLayout closeLayout = new RelativeLayout(getActivity());
        closeLayout.setBackgroundResource(android.R.color.black);


        ImageView close = new ImageView(getActivity());
        close.setBackgroundResource(android.R.drawable.ic_delete);
        close.setClickable(true);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on the dialog field assigned in onCreateDialog, which is set before the
                // view can receive any click.
                dialog.dismiss();
            }
        });
        closeLayout.addView(close);

        ImageView imageView = new ImageView(getActivity());
        imageView.setBackgroundResource(resourceImage);

        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(imageParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAdjustViewBounds(true);

        mainLayout.addView(imageView);
        // The close strip is added after the image and has no layout rules, so it sits at the
        // parent's top-left and is drawn above the image.
        mainLayout.addView(closeLayout);
        view.addView(mainLayout);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // show() both builds and displays the dialog, and that same instance is handed back to the
        // fragment.
        dialog = builder.show();
        return dialog;
    }
}
