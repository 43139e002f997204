package com.obririo.powerinlock.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obririo.powerinlock.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the app's log: the file the slf4j simple logger writes to, named by the system property
 * "org.slf4j.simpleLogger.logFile". The host removes it on Back.
 */
public class LogFragment extends Fragment {

    private static final Logger LOG = LoggerFactory.getLogger("LogFragment");

    public LogFragment() {
        // Required empty public constructor
    }

    public static LogFragment newInstance() {
        return new LogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log, container, false);
        TextView logText = (TextView) view.findViewById(R.id.frag_log_text);
        logText.setText(readLog());
        return view;
    }

    /**
     * The whole file as it is now, or the unavailable text when it cannot be read.
     */
    private String readLog() {
        String logFile = System.getProperty("org.slf4j.simpleLogger.logFile");
        if (logFile == null) {
            return getString(R.string.frag_log_unavailable);
        }
        StringBuilder log = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(logFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append('\n');
            }
        } catch (IOException e) {
            LOG.error("Cannot read the log file {}", logFile);
            return getString(R.string.frag_log_unavailable);
        }
        return log.toString();
    }

    /**
     * Implemented by the activity that shows this fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
