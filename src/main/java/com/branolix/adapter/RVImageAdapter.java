/*
 * Lists image URLs in a RecyclerView and loads each one into its row with Picasso. A click
 * listener is attached once per view holder, when the holder is created. On a tap it reads the
 * holder's current position and takes a provider code from that image's URL. It then builds a
 * login URL on serverUrl and passes it to MessageViewActivity in the mUrl extra.
 */
package com.branolix.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.branolix.activity.MessageViewActivity;
import com.branolix.starter.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Shows one image per provider. Tapping an image opens MessageViewActivity on that provider's oauth
 * login URL.
 */
public class RVImageAdapter extends RecyclerView.Adapter<RVImageAdapter.ViewHolder> {

    private List<String> images;
    private Context context;
    private String serverUrl;

    public RVImageAdapter(Context context, List<String> images, String serverUrl) {
        this.context = context;
        this.images = images;
        this.serverUrl = serverUrl;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_image, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, not when the holder is created,
                // because one holder is reused for different rows.
                int position = viewHolder.getAdapterPosition();
                // the image file name (without .png) is the login provider
                String arr[] = images.get(position).split("/");
                // Worked example: a URL ending in img/abc.png has abc.png as its last segment,
                // which gives the code abc.
                String code = arr[arr.length-1].replace(".png","");

                String uri;
                // The leading slash is chosen so the joined URL has exactly one slash. Both
                // serverUrl "S/" and "S" give "S/oauth/login?provider=abc".
                if ( serverUrl.endsWith("/") ) {
                    uri = "oauth/login?provider";
                } else {
                    uri = "/oauth/login?provider";
                }
                String url = String.format("%s%s=%s", serverUrl,uri,code);
                launcherMessageViewActivity(url);
            }
        });
        return viewHolder;
    }

    private void launcherMessageViewActivity(String url) {
        Intent intent = new Intent(context, MessageViewActivity.class);
        Bundle bd = new Bundle();
        bd.putString("mUrl", url);
        intent.putExtras(bd);
        context.startActivity(intent);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Binding only loads the image. The click needs no state per row because it looks up the
        // position when tapped.
        holder.bind(images.get(position));
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
        }

        public void bind(String url) {
            // Picasso loads in the background. When a reused ImageView gets a new request, it
            // replaces any earlier pending load into that view.
            Picasso.get().load(url).into(imageView);
        }
    }
}
