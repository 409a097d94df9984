/*
 * Fragment that shows the layout found through IMSR under the name "wait_fragment"; passing false
 * lets the framework attach it to the container.
 */
package com.syraren.ims.capture.preview;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syraren.ims.IMSR;

public class IMSWaitFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(IMSR.getRLayout(getActivity(), "wait_fragment"), container, false);
    }
}
