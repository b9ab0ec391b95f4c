/*
 * Shows one message card that chooses, in a fixed priority, a welcome note, a changelog, a rating
 * prompt, a pro upgrade offer or a stored message, and hides itself when none applies.
 * onCreateView inflates the card once and caches it together with its five text views. showUi,
 * which updateYourself also calls, fills those views from preference checks in Utilities and wires
 * the buttons. Every button hides the card and records the choice through Utilities, so a later
 * showUi can move on to a lower branch. The "buypro" action goes to the hosting activity, which
 * onAttach requires to implement OnMessageFragmentInteractionListener.
 */
package com.veltevex.efatura.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltevex.efatura.R;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MessageFragment.OnMessageFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class MessageFragment extends Fragment implements UpdateableFragment {
    /**
     * Argument keys read in onCreate into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached.
     */
    private OnMessageFragmentInteractionListener mListener;
    /**
     * Cached root view. showUi does nothing while this is null, which is the case before the first
     * onCreateView.
     */
    private View viewHolder = null;
    private TextView title = null;
    private TextView message = null;
    private TextView option1 = null;
    private TextView option2 = null;
    private TextView option3 = null;

    public MessageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The card is inflated only on the first call. Later calls return the same view and its
        // text views, refreshed by showUi.
        if (viewHolder == null) {
            viewHolder = inflater.inflate(R.layout.fragment_message, container, false);
            Log.i(MessageFragment.class.getName(), "started.....");

            title = (TextView) viewHolder.findViewById(R.id.title);
            message = (TextView) viewHolder.findViewById(R.id.message);
            option1 = (TextView) viewHolder.findViewById(R.id.vermais);
            option2 = (TextView) viewHolder.findViewById(R.id.secondoption);
            option3 = (TextView) viewHolder.findViewById(R.id.thirdoption);
        }
        showUi();
        return viewHolder;
    }

    /**
     * Branches are tried top to bottom and only the first that matches runs. Order: initial
     * experience not yet seen, changelog pending, rater due, buy-pro due, stored message text
     * present, otherwise hidden.
     */
    private void showUi() {
        if (viewHolder != null) {


            // Welcome text and the option1 handler are set up front, then overwritten by whichever
            // branch matches. option2 and option3 are hidden here, so only a branch that sets them
            // up shows them.
            title.setText(getString(R.string.benvindo));
            message.setText(getString(R.string.benvindo_message));
            option1.setVisibility(View.VISIBLE);
            option2.setVisibility(View.GONE);
            option3.setVisibility(View.GONE);
            option1.setText(Html.fromHtml(getString(R.string.comecarausar)));

            option1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewHolder.setVisibility(View.GONE);
                    Utilities.setViewInitialExp(getActivity());
                }
            });
            Log.d(Utilities.class.getName(), "showcahangeslog:" + Utilities.showchangeslog(getActivity()));
            // Dismissing the welcome card calls setViewInitialExp, so on the next showUi this
            // branch is skipped and the later checks decide.
            if (!Utilities.hasViewInitialExp(getActivity())) {
                viewHolder.setVisibility(View.VISIBLE);
                Log.d(Utilities.class.getName(), "showcahangeslog: welcome");
                title.setText(getString(R.string.benvindo));
                message.setText(getString(R.string.benvindo_message));
                option1.setText(Html.fromHtml(getString(R.string.comecarausar)));

                option1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewHolder.setVisibility(View.GONE);
                        Utilities.setViewInitialExp(getActivity());
                    }
                });
            } else if (Utilities.showchangeslog(getActivity())) {
                viewHolder.setVisibility(View.VISIBLE);
                Log.d(Utilities.class.getName(), "showcahangeslog: changes");
                Log.i(MessageFragment.class.getName(), "started");
                // Used in the title when the package lookup fails.
                String version = "1.0";
                try {
                    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                title.setText(getString(R.string.novidades) + " - v." + version);
                StringBuilder mensage = new StringBuilder();
                mensage.append(getString(R.string.changeslog));

                // Users without pro get the pro benefits appended as HTML; the br and b tags are
                // rendered by Html.fromHtml below.
                if (!Utilities.isPro(getActivity())) {

                    mensage.append("<br><br><br><b>").append(getString(R.string.beneficiopro)).append("</b><br>").append(getString(R.string.remocaopublicidade)).append("<br>");
                    mensage.append(getString(R.string.gestaomcontas)).append("<br>");
                    mensage.append(getString(R.string.backupnodropbox));

                }
                message.setText(Html.fromHtml(mensage.toString()));
                Log.i(MessageFragment.class.getName(), "starte1d");
                // The dismiss label depends on pro status: agoranao without pro, ok with it.
                if (!Utilities.isPro(getActivity())) {
                    option1.setText(Html.fromHtml(getString(R.string.agoranao)));
                } else {
                    option1.setText(Html.fromHtml(getString(R.string.ok)));
                }
                option1.setVisibility(View.VISIBLE);
                option1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i(MessageFragment.class.getName(), "gone");
                        viewHolder.setVisibility(View.GONE);
                        // Clears the changelog flag, so this branch no longer wins once the card
                        // is shown again.
                        Utilities.resetshowchangeslog(getActivity());
                    }
                });

                // The upgrade button exists only for users without pro. It clears the changelog
                // flag like the dismiss button and then forwards "buypro" to the activity.
                if (!Utilities.isPro(getActivity())) {

                    option2.setText(Html.fromHtml(getString(R.string.efaturapro)));
                    option2.setVisibility(View.VISIBLE);
                    option2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.i(MessageFragment.class.getName(), "gone");
                            viewHolder.setVisibility(View.GONE);
                            Utilities.resetshowchangeslog(getActivity());
                            executeAction("buypro");
                        }
                    });
                }

            } else if (Utilities.showRater(getActivity())) {
                viewHolder.setVisibility(View.VISIBLE);
                Log.d(Utilities.class.getName(), "showcahangeslog: rater");
                title.setText(getString(R.string.gostadestaapp));
                message.setText(getString(R.string.gostadestaappgotomarket));
                option1.setText(Html.fromHtml(getString(R.string.rate)));
                option1.setVisibility(View.VISIBLE);
                option1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i(MessageFragment.class.getName(), "gone");
                        viewHolder.setVisibility(View.GONE);
                        // Rating turns the prompt off for good before the store is opened.
                        Utilities.setNeverShowRater(getActivity());
                        String appPackageName = getActivity().getPackageName();
                        // The market: URI needs an app that handles it. If none is installed,
                        // ActivityNotFoundException makes the code fall back to the web listing on
                        // play.google.com.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });

                option2.setText(Html.fromHtml(getString(R.string.agoranao)));
                option2.setVisibility(View.VISIBLE);
                option2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewHolder.setVisibility(View.GONE);
                        // "Not now" only resets the app-open tracking through resetAppOpen and
                        // does not disable the rater.
                        Utilities.resetAppOpen(getActivity());
                    }
                });

                option3.setText(Html.fromHtml(getString(R.string.never)));
                option3.setVisibility(View.VISIBLE);
                option3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewHolder.setVisibility(View.GONE);
                        // "Never" uses the same permanent opt-out that the rate button sets.
                        Utilities.setNeverShowRater(getActivity());
                    }
                });


            } else if (Utilities.showbuypro(getActivity())) {
                // Like the branches above, this one and the next show the card again, also after an
                // earlier dismissal hid it. option1 stays visible from the top of this method.
                viewHolder.setVisibility(View.VISIBLE);
                Log.d(Utilities.class.getName(), "showcahangeslog: buypro");
                title.setText(getString(R.string.beneficiopro));
                message.setText(Html.fromHtml(getString(R.string.beneficiosefaturapro)));
                option1.setText(Html.fromHtml(getString(R.string.efaturapro)));
                option1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewHolder.setVisibility(View.GONE);
                        // Both buttons reset the purchase open tracking. Only the upgrade button
                        // forwards "buypro", and only "not now" also calls setNeverShowRater.
                        Utilities.resetPurchaseAppOpens(getActivity());
                        executeAction("buypro");
                    }
                });
                option2.setText(Html.fromHtml(getString(R.string.agoranao)));
                option2.setVisibility(View.VISIBLE);
                option2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewHolder.setVisibility(View.GONE);
                        Utilities.resetPurchaseAppOpens(getActivity());
                        Utilities.setNeverShowRater(getActivity());
                    }
                });
            } else if (Utilities.getCurrentMessageText(getActivity()) != null) {
                viewHolder.setVisibility(View.VISIBLE);
                Log.d(Utilities.class.getName(), "showcahangeslog: current mess");
                title.setText(Utilities.getCurrentMessageTitle(getActivity()));
                // The stored title and text come from Utilities preferences, not from string
                // resources.
                message.setText(Utilities.getCurrentMessageText(getActivity()));
                option1.setText(Html.fromHtml(getString(R.string.ok)));
                option1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewHolder.setVisibility(View.GONE);
                        // Stores null title and text under the same message id, which is what the
                        // text check in this branch tests.
                        Utilities.setCurrentMessage(getActivity(), Utilities.getCurrentMessageid(getActivity()), null, null);
                    }
                });
            } else {
                Log.d(Utilities.class.getName(), "showcahangeslog: gone");
                // With no branch matching, the whole card is hidden.
                viewHolder.setVisibility(View.GONE);

            }
            // Logs the visibility constants next to each view's state, for comparing values in the
            // log.
            Log.i(MessageFragment.class.getName(), "visi:" + View.VISIBLE);
            Log.i(MessageFragment.class.getName(), "gone:" + View.GONE);
            Log.i(MessageFragment.class.getName(), "title:" + title.getVisibility());
            Log.i(MessageFragment.class.getName(), "message:" + message.getVisibility());
            Log.i(MessageFragment.class.getName(), "option1:" + option1.getVisibility());
            Log.i(MessageFragment.class.getName(), "option2:" + option2.getVisibility());
            Log.i(MessageFragment.class.getName(), "option3:" + option3.getVisibility());
            Log.i(MessageFragment.class.getName(), "viewHolder:" + viewHolder.getVisibility());
        }
    }

    /**
     * Forwards the action name to the hosting activity. If the fragment is detached, the call does
     * nothing.
     */
    public void executeAction(String actionToDoOnClick) {
        if (mListener != null) {
            mListener.onMessageIntereaction(actionToDoOnClick);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the listener throws at once; the message
        // names OnFragmentInteractionListener.
        if (context instanceof OnMessageFragmentInteractionListener) {
            mListener = (OnMessageFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Rebuilds the card from the current preferences. Before the view exists, showUi sees a null
     * viewHolder and does nothing.
     */
    @Override
    public void updateYourself() {
        showUi();

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnMessageFragmentInteractionListener {

        /**
         * Receives the action name passed to executeAction; showUi only ever sends "buypro".
         */
        public void onMessageIntereaction(String ator);
    }
}
