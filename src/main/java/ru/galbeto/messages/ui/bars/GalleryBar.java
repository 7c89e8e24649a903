/*
 * Runs the gallery panel. show() attaches a new adapter to the gallery list, loads users and
 * registers two broadcast receivers. stopAndHide() removes the receivers, hides the panel and
 * stops the polling service. When the adapter is empty, loadGalleryData() fills it from a server
 * request, then starts GalleryBarPollService with the user's gallery channel and the server
 * timestamp; later users come back through the newGalleryUser broadcast. One Intent object is
 * reused for every start and stop, and the static cleanLoad flag lets other code force the stored
 * gallery data to be cleared on the next load.
 */
package ru.galbeto.messages.ui.bars;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.GalleryAddFragment;
import ru.galbeto.messages.R;
import ru.galbeto.messages.adapter.GalleryBarAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.Broadcast;
import ru.galbeto.messages.app.GalleryBarPollService;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.GalleryUser;

public class GalleryBar {


    private FragmentActivity activity;
    /**
     * Built once in the constructor and reused, so extras put by earlier loads, such as the
     * timestamp, stay on it for later startService calls, and stopService names the same service.
     */
    private Intent pollingIntent;
    private GalleryBarAdapter adapter;
    /**
     * Static, so every GalleryBar shares it. makeCleanLoad sets it, and loadGalleryData resets it
     * to false as soon as it has done the clear.
     */
    public static Boolean cleanLoad = false;
    public static String KEY_URL = "url";

    public GalleryBar(FragmentActivity activity){
        this.activity=activity;
        pollingIntent = new Intent(activity, GalleryBarPollService.class);
    }

    public void show(){
        Log.d("unseen","show()");
        // The adapter is created before the receivers are registered, so a broadcast arriving
        // after registration finds a non-null adapter.
        initGallery();
        Broadcast.registerUnique(newGalleryUser, "intent_new_gallery_user");
        Broadcast.registerUnique(reloadGallery, "intent_reload_gallery");
        activity.findViewById(R.id.gallery).setVisibility(View.VISIBLE);

    }

    public void stopAndHide(){
        Log.d("unseen","stopAndHide()");
        Broadcast.unregister(newGalleryUser, "intent_new_gallery_user");
        Broadcast.unregister(reloadGallery, "intent_reload_gallery");
        activity.findViewById(R.id.gallery).setVisibility(View.GONE);
        // Polling stays off while the panel is hidden; a later show() starts it again through
        // initGallery and loadGalleryData.
        activity.stopService(pollingIntent);
    }

    /**
     * Callers reach this after initGallery has set the adapter, either from initGallery itself or
     * from the reloadGallery receiver.
     */
    public void loadGalleryData(){
        if(adapter==null){
            // adapter не приаттачен значит нет данных загружать смысла нет ничего не делаем.
            return;
        }
        if(cleanLoad){
            // The static clear runs before the emptiness check below, so a clear that empties the
            // adapter sends this call down the server branch.
            GalleryBarAdapter.clear();
            cleanLoad=false;
        }
        if(adapter.isEmpty()){
            // Загружаем с сервера
            new HTTP().getGalleryWithGMT(new LoadCallback() {
                @Override
                public void onConnectionError(String error) { }

                @Override
                public void onError(String error) { }

                @Override
                public void onSuccess(JSONObject json) {
                    try{
                        // "message" carries the server timestamp that is handed to the poll
                        // service, and "object" holds the array of gallery users.
                        String timestamp = json.getString("message");
                        Log.d("unseen","GMT:"+timestamp);
                        JSONArray galleryUsersJson = json.getJSONArray("object");
                        for(int i=0;i<galleryUsersJson.length();i++){
                            JSONObject jObj = galleryUsersJson.getJSONObject(i);
                            GalleryUser galleryUser = new GalleryUser(jObj);
                            adapter.insert(galleryUser);
                        }
                        // A JSONException leaves the loop early: users already inserted stay, but
                        // this notify and the service start are skipped.
                        adapter.notifyDataSetChanged();
                        // Polling needs the logged-in user's gallery channel. Without a user the
                        // loaded list is still shown, but the service is not started.
                        if(AppController.user!=null){
                            pollingIntent.putExtra(GalleryBarPollService.KEY_CHANNEL,AppController.user.getGalleryChannel());
                            pollingIntent.putExtra(GalleryBarPollService.KEY_TIMESTAMP,timestamp);
                            activity.startService(pollingIntent);
                        }
                        else {
                            Log.d("unseen","user is null gallery polling not started");
                        }

                    }
                    catch(JSONException e){
                        Log.d("unseen",e.toString());
                    }
                }
            });
        }
        else{
            // Данные уже есть, запускаем сервис и отправляем ему ключ канала
            if(AppController.user!=null){
                // Only the channel is put here; a timestamp extra from an earlier server load is
                // still on the reused intent.
                pollingIntent.putExtra(GalleryBarPollService.KEY_CHANNEL,AppController.user.getGalleryChannel());
                activity.startService(pollingIntent);
            }
            else {
                Log.d("unseen","user is null gallery polling not started");
            }
        }
    }

    /**
     * Receives users pushed by the poll service as a JSON string extra and appends each one to the
     * adapter; a string that fails to parse is logged and dropped.
     */
    private BroadcastReceiver newGalleryUser = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("unseen","newGalleryUser onReceive()");
            String jsonString = intent.getStringExtra(GalleryBarPollService.KEY_JSON_GALLERY_USER);
            try{
                JSONObject obj = new JSONObject(jsonString);
                GalleryUser galU = new GalleryUser(obj);
                if(adapter!=null){
                    adapter.add(galU);
                    adapter.notifyDataSetChanged();
                }
                else{
                    Log.d("unseen","something went wrong in onReceive() adapter is null");
                }


            }
            catch(JSONException e){
                Log.d("unseen",e.toString());
            }
        }
    };


    private BroadcastReceiver reloadGallery = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service is stopped first so that loadGalleryData can start it again after the
            // data is cleared and reloaded.
            if((adapter!=null)&&(activity!=null)){
                activity.stopService(pollingIntent);
                GalleryBarAdapter.clear();
                loadGalleryData();
            }
        }
    };


    /**
     * Runs on each show(), replacing any earlier adapter on the gallery list with a new one before
     * loading.
     */
    private void initGallery(){
        RecyclerView recyclerView = activity.findViewById(R.id.gallery_list);
        adapter = new GalleryBarAdapter(R.layout.list_row_gallery_bar_user,activity);
        recyclerView.setAdapter(adapter);
        loadGalleryData();
        View.OnClickListener listener = new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                GalleryAddFragment fragment = new GalleryAddFragment();
                // Replaces the main frame container with GalleryAddFragment and puts it on the
                // back stack under the same tag, so Back returns to the previous screen.
                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame_container, fragment,"fragment_gallery_add")
                        .addToBackStack("fragment_gallery_add")
                        .commit();
            }
        };
        activity.findViewById(R.id.gallery_add).setOnClickListener(listener);


    }

    public static void makeCleanLoad(){
        // Поднимаем флаг: адаптер очистится при следующей загрузке данных с сервера
        cleanLoad=true;
    }
}
