/*
 * Starts the add-reminder activity from a fragment, either plainly or for a result, for one of two
 * reminder flows. The lookup map gives the activity class for each Flow, and both flows map to the
 * same class. createIntent adds the REQUEST_FLOW extra whose value tells that activity which flow
 * to run.
 */
package com.bratanor.utils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.bratanor.activities.ActivityAddReminderFlow;

import java.util.HashMap;
import java.util.Map;

public class FlowsUtils {
    
    public enum Flow {
        CreateLocationReminder,
        CreateTimedReminder
    }
    
    @SuppressLint ("UseSparseArrays")
    private static final Map<Flow, Class<?>> lookup = new HashMap<>();

    static {
        lookup.put(Flow.CreateLocationReminder, ActivityAddReminderFlow.class);
        lookup.put(Flow.CreateTimedReminder, ActivityAddReminderFlow.class);
    }

    /**
     * The requestCode comes back to this fragment's onActivityResult when the started activity
     * finishes.
     */
    public static void startFlowForResults(Fragment fragment, Flow flow, int requestCode) {
        fragment.startActivityForResult(createIntent(fragment, flow), requestCode);
    }

    private static Intent createIntent(Fragment fragment, Flow flow) {
        // getActivity() supplies the Context, so the fragment must be attached. A Flow without a
        // lookup entry would produce an intent with a null class.
        Intent intent = new Intent(fragment.getActivity(), lookup.get(flow));
        if (flow == Flow.CreateLocationReminder) {
            intent.putExtra(IRequestCodes.REQUEST_FLOW, IRequestCodes.FLOW_CREATE_LOCATION_REMINDER);
        } else if (flow == Flow.CreateTimedReminder) {
            intent.putExtra(IRequestCodes.REQUEST_FLOW, IRequestCodes.FLOW_CREATE_TIMED_REMINDER);
        }
        return intent;
    }

    public static void startFlow(Fragment fragment, Flow flow) {
        fragment.startActivity(createIntent(fragment, flow));
    }

}
