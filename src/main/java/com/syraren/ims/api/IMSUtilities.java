package com.syraren.ims.api;

import android.app.ActionBar;
import android.app.Activity;

import java.util.Arrays;
import java.util.List;

class IMSUtilities {

    /**
     * Implements Validation methods to help check for validity of parameters, etc.
     * 
     */
    static class Validation {
        /**
         * Throws an exception if {@code obj} is null with a formatted message provided by {@code msgFormat} and
         * {@code msgParams}.
         * 
         * @param levels - allows you to control the levels of the stack trace of the exception thrown. levels=0 means
         *            that the exception stack trace will start at the call to this method.
         *            You can move the start of the exception stack trace back by increments of {@code level}.
         * @param obj
         *            Object to check for null
         * @param msgFormat
         *            Message format for the exception
         * @param msgParams
         *            The parameters of the exception message to be used in formatting
         * 
         */
        static void checkNull(int levels, Object obj, String msgFormat, Object... msgParams) {
            if (obj == null) {
                // Adds one so this method's own frame is also dropped; levels=0 makes the trace
                // begin at the caller.
                throw removeStackTraceLevels(
                        new IllegalArgumentException(String.format(msgFormat, msgParams)), levels + 1);
            }
        }

        /**
         * Throws an exception if {@code value} is false with a formatted message provided by {@code msgFormat} and
         * {@code msgParams}.
         * 
         * @param levels - allows you to control the levels of the stack trace of the exception thrown. levels=0 means
         *            that the exception stack trace will start at the call to this method.
         *            You can move the start of the exception stack trace back by increments of {@code level}.
         * @param value
         *            Value to check for true
         * @param msgFormat
         *            Message format for the exception
         * @param msgParams
         *            The parameters of the exception message to be used in formatting
         * 
         */
        static void checkTrue(int levels, boolean value, String msgFormat, Object... msgParams) {
            if (!value) {
                // Adds one to levels for the same reason as checkNull: this frame is dropped.
                throw removeStackTraceLevels(
                        new IllegalArgumentException(String.format(msgFormat, msgParams)), levels + 1);
            }
        }

        /**
         * Removes the bottom-level stack trace elements for providing an exception stack trace starting at a specified
         * level.
         * 
         * @param exception
         *            Exception to modify the stack trace of
         * @param levels
         *            Number of "bottom" level stack trace elements to remove
         */
        static <T extends Throwable> T removeStackTraceLevels(T exception, int levels) {
            // Throws IndexOutOfBoundsException if levels is negative or greater than the trace
            // depth.
            List<StackTraceElement> stacktrace = Arrays.asList(exception.getStackTrace());
            // Arrays.asList keeps the original order, so index 0 is the innermost frame and the
            // first frames removed are the innermost ones.
            exception.setStackTrace(stacktrace.subList(levels, stacktrace.size()).toArray(new StackTraceElement[0]));
            return exception;
        }
    }

    public static void disableActionBarButton(Activity activity, int actionBarTitle) {
        try {
            // getActionBar returns null for activities without an action bar; the catch below
            // relies on the resulting NullPointerException.
            ActionBar actionBar = activity.getActionBar();
            // set the action bar title
            if (actionBarTitle > 0) {
                actionBar.setTitle(actionBarTitle);
            }
            // disable up navigation
            actionBar.setDisplayShowHomeEnabled(true);
            // The home icon stays visible, but up navigation and the home button click are both
            // turned off.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        } catch (NullPointerException ex) {
            // the activity has no action bar
        }
    }
}
