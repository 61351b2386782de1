/*
 * Binds a list of compressed media entries to RecyclerView rows. Each row shows the entry's name,
 * type and size and a Glide-loaded picture: the media path itself for images, the thumbnail URL
 * for anything else. Three buttons pass the entry's media path to a CompressController obtained
 * once in the constructor and shared by every row, setting its isShare field first. The list is
 * kept by reference, so getItemCount and each bind read its contents at call time.
 */
package com.melnofen.compressor.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnofen.compressor.R;
import com.melnofen.compressor.commons.AppController;
import com.melnofen.compressor.controllers.CompressController;
import com.melnofen.compressor.gettersetter.CompressedMediaGetterSetter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class CompressListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    RequestOptions options=new RequestOptions();
    Context ctx;
    /**
     * Written by every button click (isShare 1, 2 or 0) just before the matching share, whatsup
     * share or download call.
     */
    CompressController compressController;

    private LayoutInflater mLayoutInflater;
    /**
     * Backs getItemCount and each bind; click handlers index into it with the position read back
     * from the clicked view's tag.
     */
    ArrayList<CompressedMediaGetterSetter>compressedMediaGetterSetterArrayList;

    public CompressListAdapter(Context ctx, ArrayList<CompressedMediaGetterSetter> compressedMediaGetterSetterArrayList){
        this.ctx=ctx;
        this.compressedMediaGetterSetterArrayList=compressedMediaGetterSetterArrayList;
        mLayoutInflater=LayoutInflater.from(ctx);
        compressController=CompressController.getInstance(ctx);


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves attaching the row to RecyclerView, which adds it to the parent
        // itself.
        View itemView = mLayoutInflater.inflate(R.layout.compressed_list_item_layout, parent, false);
        return new CompressedMediaViewHolder(itemView);
    }



    /**
     * Finds each row's child views once per inflated row, so binding only sets their contents.
     */
    private static class CompressedMediaViewHolder extends RecyclerView.ViewHolder {

        ImageView img_view;
        TextView file_name_txt,file_sixe_tzt,file_type_txt;
        LinearLayout share_layout,download_layout,whatsup_share_layout,blank_linear_layout;
       AdView adView;




        public CompressedMediaViewHolder(View itemView) {
            super(itemView);

            img_view=itemView.findViewById(R.id.img_view);
            file_sixe_tzt=itemView.findViewById(R.id.file_sixe_tzt);
            file_name_txt=itemView.findViewById(R.id.file_name_txt);
            file_type_txt=itemView.findViewById(R.id.file_type_txt);
            share_layout=itemView.findViewById(R.id.share_layout);
            download_layout=itemView.findViewById(R.id.download_layout);
            blank_linear_layout=itemView.findViewById(R.id.blank_linear_layout);
            whatsup_share_layout=itemView.findViewById(R.id.whatsup_share_layout);
            adView=itemView.findViewById(R.id.adView);



        }
    }


    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, final int position) {

        try {
            // This cast holds because onCreateViewHolder only ever returns
            // CompressedMediaViewHolder.
            final CompressedMediaViewHolder viewHolder = (CompressedMediaViewHolder) holder;

            viewHolder.file_name_txt.setText(compressedMediaGetterSetterArrayList.get(position).getFileName());
            viewHolder.file_type_txt.setText(compressedMediaGetterSetterArrayList.get(position).getMediaType());
            viewHolder.file_sixe_tzt.setText(compressedMediaGetterSetterArrayList.get(position).getMediaSize());
            // The type check ignores case, so "Image" or "IMAGE" also load the media path
            // directly; every other type loads the thumbnail URL.
            if (compressedMediaGetterSetterArrayList.get(position).getMediaType().equalsIgnoreCase("image")){


                Glide.with(AppController.getContext())
                        .load(compressedMediaGetterSetterArrayList.get(position).getMediaPath())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.img_view);
            }else{

                Glide.with(AppController.getContext())
                        .load(compressedMediaGetterSetterArrayList.get(position).getThumbnailURl())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.img_view);
            }

            // The position is stored as a string and parsed back in each listener, so the click
            // works on the index bound to that row.
            viewHolder.share_layout.setTag(String.valueOf(position));
            viewHolder.download_layout.setTag(String.valueOf(position));
            viewHolder.whatsup_share_layout.setTag(String.valueOf(position));



            viewHolder.share_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {

                        // Sets the action code before the call: 1 here, 2 for the whatsup button
                        // and 0 for download.
                        compressController.isShare = 1;
                        int pos=Integer.parseInt(view.getTag().toString());



                        compressController.shareVideo(compressedMediaGetterSetterArrayList.get(pos).getMediaPath());

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            viewHolder.whatsup_share_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {

                        compressController.isShare = 2;
                        int pos=Integer.parseInt(view.getTag().toString());
                        compressController.whatsupShareVideo(compressedMediaGetterSetterArrayList.get(pos).getMediaPath());

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            viewHolder.download_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {

                        compressController.isShare = 0;

                        int pos=Integer.parseInt(view.getTag().toString());

                        compressController.downloadVideo(compressedMediaGetterSetterArrayList.get(pos).getMediaPath());

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });




            // Only the odd positions 1 to 13 load an ad: with 20 rows, rows 1, 3, …, 13 get one
            // and rows 15 and later do not. Other positions leave the adView's visibility as the
            // layout set it.
            if (position == 1 ||
                    position == 3 ||
                    position == 5 ||
                    position == 7 ||
                    position == 9 ||
                    position == 11 ||
                    position == 13 ) {
                // Posting to the main looper runs the visibility change and ad load as a later
                // message, after this bind has returned.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            viewHolder.adView.setVisibility(View.VISIBLE);
                            AdRequest adRequest = new AdRequest.Builder().build();
                            viewHolder.adView.loadAd(adRequest);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
            // Only the last row shows the blank spacer: with 5 items, position 4 shows it and
            // positions 0 to 3 hide it. Both branches set the visibility, so no row keeps a state
            // it had earlier.
            if (position==compressedMediaGetterSetterArrayList.size()-1){

                viewHolder.blank_linear_layout.setVisibility(View.VISIBLE);
            }else{
                viewHolder.blank_linear_layout.setVisibility(View.GONE);
            }


        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return compressedMediaGetterSetterArrayList.size();
    }



    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so a holder is only reused for
        // the same position.
        return position;
    }






}
