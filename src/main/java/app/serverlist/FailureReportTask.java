/*
 * Reports a failure to a ResultCallback by turning a numeric kind into a fixed message and calling
 * onResult with that message, a null result and false. Kinds 0 to 6 each have their own case, with
 * 4 and 6 both reporting not configured.
 */
package app.serverlist;

public final class FailureReportTask implements Runnable {
    public final int kind;
    public final ResultCallback reporter;

    public FailureReportTask(ResultCallback reporter, int kind) {
        this.kind = kind;
        this.reporter = reporter;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.reporter.onResult("incomplete fragments", null, false);
                break;
            case 1:
                this.reporter.onResult("no response", null, false);
                break;
            case 2:
                this.reporter.onResult("timeout", null, false);
                break;
            case 3:
                this.reporter.onResult("json build failed", null, false);
                break;
            case 4:
                this.reporter.onResult("not configured", null, false);
                break;
            case 5:
                this.reporter.onResult("executor terminated", null, false);
                break;
            case 6:
                this.reporter.onResult("not configured", null, false);
                break;
            // Any kind outside 0 to 6, negatives included, reports request too large.
            default:
                this.reporter.onResult("request too large", null, false);
                break;
        }
    }
}
