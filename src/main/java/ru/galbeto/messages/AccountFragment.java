/*
 * Builds the account hub screen: a header with the user's name and age, balance, rank position,
 * VIP text and round thumbnail, plus tappable sections that each open another screen in
 * frame_container. User data comes from CacheStorage through a ResultReceiver. Its callback fills
 * the header and shows or hides the no-internet bar depending on whether the data was live or
 * cached. The receiver is kept in a field so onRetry can repeat the same request.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.Constants;
import ru.galbeto.messages.model.User;
import ru.galbeto.messages.ui.AlwaysOnFragment;
import ru.galbeto.messages.ui.GlideCircleTransform;
import ru.galbeto.messages.util.CacheStorage;

public class AccountFragment extends AlwaysOnFragment {
    /**
     * Built from the application context when the fragment is constructed, so it does not depend
     * on the fragment being attached.
     */
    private CacheStorage cache = new CacheStorage(AppController.appContext);
    /**
     * Created in onCreateView and reused by onRetry; null until the view has been built.
     */
    private ResultReceiver resultReceiver;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Passes true, unlike the nested screens opened from here, such as AccountAddFragment,
        // which pass false.
        setIsTopLevel(true);

        View rootView = inflater.inflate(R.layout.fragment_account, container, false);

        //Action bar
        ActionBar actionBar = new ActionBar(getActivity());
        String title = "Аккаунт";
        actionBar.setSimpleTitle(title);

        LinearLayout maketopWrap = rootView.findViewById(R.id.maketop_wrap);
        // Every section handler replaces frame_container with a new fragment and adds the swap to
        // the back stack, so Back returns to this screen.
        maketopWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MaketopFragment fragment = new MaketopFragment();
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment, "fragment_maketop")
                        .addToBackStack(null).commit();
            }
        });

        View.OnClickListener gotoGalleriesFunc = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GalleryAddFragment fragment = new GalleryAddFragment();
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment, "fragment_gallery_add")
                        .addToBackStack(null).commit();
            }
        };

        //Galleries section
        LinearLayout galleryWrap = rootView.findViewById(R.id.gallery_wrap);
        galleryWrap.setOnClickListener(gotoGalleriesFunc);

        // Section visibility follows app-wide flags read once when the view is built; a later
        // change to a flag does not affect a view that already exists.
        if (AppController.showAllControls) {
            galleryWrap.setVisibility(View.VISIBLE);
        } else {
            galleryWrap.setVisibility(View.GONE);
        }

        //Money account section
        LinearLayout accountWrap = rootView.findViewById(R.id.account_add_wrap);

        if (AppController.showAddMoney) {
            accountWrap.setVisibility(View.VISIBLE);
        } else {
            accountWrap.setVisibility(View.GONE);
        }

        accountWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountAddFragment fragment = new AccountAddFragment();
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment, "fragment_account_add")
                        .addToBackStack(null).commit();
            }
        });

        //Photos icon
        ImageView photos = rootView.findViewById(R.id.photos);
        photos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other sections, this back stack entry gets a name, so it can be
                // popped by that name.
                AccountPhotosFragment fragment = new AccountPhotosFragment();
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment, "fragment_account_photos")
                        .addToBackStack("fragment_account_photos").commit();
            }
        });

        //Anketa icon
        ImageView anketa = rootView.findViewById(R.id.anketa);
        anketa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnketaEditFragment fragment = new AnketaEditFragment();
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment, "fragment_anketa_edit")
                        .addToBackStack(null).commit();
            }
        });

        //VIP icon
        LinearLayout vipWrap = rootView.findViewById(R.id.vip_wrap);
        vipWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VipFragment fragment = new VipFragment();
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment, "fragment_vip")
                        .addToBackStack(null).commit();
            }
        });

        //TOP section (name, balance, position, vip, thumbnail)
        final ImageView thumbNail = rootView.findViewById(R.id.thumbnail);
        final TextView name = rootView.findViewById(R.id.name);
        final TextView balance = rootView.findViewById(R.id.balance);
        final TextView rankPosition = rootView.findViewById(R.id.rank_position);
        final TextView vip = rootView.findViewById(R.id.vip);

        // The no-argument Handler binds to the looper of the thread running onCreateView, which is
        // the main thread, so onReceiveResult can update views directly.
        resultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // The result can arrive after the fragment has been detached; in that case nothing
                // is touched.
                if (!AccountFragment.this.isAdded()) return;
                // 1 - loaded, 2 - loaded from cache without connection
                if (resultCode == Constants.SUCCESS || resultCode == Constants.SUCCESS_OFFLINE) {
                    // A null user leaves the header unchanged, but the no-internet bar below is
                    // still updated.
                    User user = resultData.getParcelable("user");
                    if (user != null) {
                        name.setText(user.getName() + ", " + user.getAge());
                        balance.setText(user.getBalance());
                        // getRankPos must hold a decimal integer string, or parseInt throws; -1
                        // means no rank yet and shows placeholder text.
                        Integer rp = Integer.parseInt(user.getRankPos());

                        // Digits are grouped in threes with a space, so 1234567 is shown as 1 234
                        // 567.
                        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                        symbols.setGroupingSeparator(' ');
                        DecimalFormat df = new DecimalFormat();
                        df.setDecimalFormatSymbols(symbols);
                        df.setGroupingSize(3);

                        if (rp != -1) {
                            rankPosition.setText(df.format(rp));
                        } else {
                            rankPosition.setText("пока недоступно");
                        }

                        vip.setText(user.getVip());

                        // Using lastEdited as the signature changes Glide's cache key after each
                        // profile edit, so the new thumbnail is fetched instead of the cached one.
                        Glide.with(AppController.appContext)
                                .load(user.getThumbnailUrl())
                                .signature(new StringSignature(user.getLastEdited().toString()))
                                .transform(new GlideCircleTransform(AppController.appContext))
                                .into(thumbNail);
                    }

                    // A cached result shows the bar and a short toast; a live result hides a bar
                    // that an earlier offline result may have left.
                    if (resultCode == Constants.SUCCESS_OFFLINE) {
                        showNoInternetBar();
                        Toast.makeText(getActivity(), "Интернет отсутствует", Toast.LENGTH_SHORT).show();
                    } else {//Means everything was ok
                        hideNoInternetBar();
                    }
                } else {
                    // Any other code is only logged, and the header keeps whatever it showed
                    // before.
                    Log.e("unseen", "failed to getUserInfo()");
                }
            }
        };
        // Starts the first load as soon as the view exists; the result arrives later through
        // resultReceiver.
        cache.getUserInfo(resultReceiver);
        return rootView;
    }

    @Override
    public void onRetry() {
        // Repeats the request with the same receiver; the null check covers a retry before
        // onCreateView has created it.
        if (cache != null && resultReceiver != null) cache.getUserInfo(resultReceiver);
    }
}
