/*
 * One page of the photo viewer. newInstance stores path, title and caption in the arguments, but
 * keeps the caption flag and the ImageLoader in plain fields. onCreateView inflates the page, asks
 * the loader for the photo, fills the two texts and opens or closes the caption panel. A fragment
 * that the system recreates through its no-argument constructor has a null loader and
 * captionVisible false. onCreateView replaces the null loader with the shared one.
 */
package com.mivorio.dev693312.app717373;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the photo viewer: the photo, with its title and caption in a sliding panel.
 */
public class PhotoViewerFragment extends Fragment {
    private ImageLoader imageLoader;
    private SlidingPanel captionPanel;
    private boolean captionVisible;

    public static PhotoViewerFragment newInstance(String path, String title, String caption,
                                                  boolean captionsVisible, ImageLoader imageLoader) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("title", title);
        args.putString("caption", caption);
        fragment.setArguments(args);
        fragment.captionVisible = captionsVisible;
        fragment.imageLoader = imageLoader;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_viewer_fragment, container, false);
        Bundle args = getArguments();
        String path = args.getString("path");
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance(inflater.getContext());
        }
        ImageView photo = view.findViewById(R.id.photo);
        // The path is kept in the tag while the image is not yet shown.
        photo.setTag(path);
        BitmapDrawable drawable = imageLoader.loadDrawable(path, new ImageLoadTask(photo, path));
        // A non-null drawable means the image was available at once, so it is shown now and the
        // tag is cleared; otherwise the path stays in the tag.
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            photo.setTag(null);
        }
        // The long-press menu of the photo is the viewer's context menu.
        getActivity().registerForContextMenu(photo);
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString("caption"));
        captionPanel = view.findViewById(R.id.caption_panel);
        // Applied without animation because the view has just been created.
        captionPanel.setExpanded(captionVisible, false);
        return view;
    }

    /**
     * The flag is kept so a view created later picks it up in onCreateView; an existing panel
     * changes at once, animated only if asked.
     */
    public void setCaptionVisible(boolean visible, boolean animate) {
        captionVisible = visible;
        if (captionPanel != null) {
            captionPanel.setExpanded(visible, animate);
        }
    }
}
