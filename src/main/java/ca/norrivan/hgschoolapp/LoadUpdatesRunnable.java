/*
 * When run, builds a LoadCalendarUpdates on the listener's MySchoolDay with that object's
 * application context and executes it.
 */
package ca.norrivan.hgschoolapp;

class LoadUpdatesRunnable implements Runnable {

    final UserAgreementListener listener;

    LoadUpdatesRunnable(UserAgreementListener listener){
        this.listener = listener;
    }

    @Override
    public void run() {

        listener.schoolDay.new LoadCalendarUpdates(listener.schoolDay.getApplicationContext()).execute();

    }
}
