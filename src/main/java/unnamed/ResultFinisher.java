package unnamed;

public class ResultFinisher implements BillingCallback {

    public final BaseActivity activity;

    public ResultFinisher(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Config response) {
        // The activity finishes only when priority is 0. Other values leave it open.
        if (response.priority == 0) {
            activity.finish();
        }
    }
}
