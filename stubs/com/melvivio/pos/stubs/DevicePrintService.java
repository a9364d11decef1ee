/*
 * Stand-in for the device's print service, which Robolectric lacks (its PrintManager drops every
 * job): it keeps each job handed to the system print dialog, with its name and document adapter.
 * No dialog or printer is shown; print() returns no PrintJob, as a device without a print service does.
 */
package com.melvivio.pos.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class DevicePrintService {
    public static final class Job {
        public final String name;
        public final PrintDocumentAdapter document;

        Job(String name, PrintDocumentAdapter document) {
            this.name = name;
            this.document = document;
        }
    }

    private final List<Job> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobs.add(new Job(printJobName, documentAdapter));
        return null;
    }

    public List<Job> jobs() { return jobs; }
}
