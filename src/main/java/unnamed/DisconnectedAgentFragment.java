package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.google.android.material.switchmaterial.SwitchMaterial;

import hu.selronia.mibandage.R;

/**
 * Second tab of AgentActivity: whether phone use is recorded while the band is away, and which
 * events count as use (screen on or motion, unlocking).
 */
public final class DisconnectedAgentFragment extends BaseFragment
        implements CompoundButton.OnCheckedChangeListener {

    public SwitchMaterial agentSwitch;
    public SwitchMaterial screenOnSwitch;
    public SwitchMaterial userPresentSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_disconnected_agent_settings, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        agentSwitch = getView().findViewById(R.id.switch_disconnected_agent);
        screenOnSwitch = getView().findViewById(R.id.switch_disconnected_agent_screen_on);
        userPresentSwitch = getView().findViewById(R.id.switch_disconnected_agent_user_present);
        // Checked states are set before the listeners, so loading them writes nothing back.
        agentSwitch.setChecked(getSettings().getDisconnectedAgent());
        screenOnSwitch.setChecked(getSettings().getDisconnectedAgentScreenOnAndMotion());
        userPresentSwitch.setChecked(getSettings().getDisconnectedAgentUserPresent());
        agentSwitch.setOnCheckedChangeListener(this);
        screenOnSwitch.setOnCheckedChangeListener(this);
        userPresentSwitch.setOnCheckedChangeListener(this);
        updateEnabled();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == agentSwitch) {
            getSettings().setBoolean("pref_disconnected_agent", isChecked);
            updateEnabled();
        } else if (buttonView == screenOnSwitch) {
            getSettings().setBoolean("pref_disconnected_agent_screen_on_and_motion", isChecked);
        } else if (buttonView == userPresentSwitch) {
            getSettings().setBoolean("pref_disconnected_agent_user_present", isChecked);
        }
    }

    /** The event choices apply only while the agent is on. */
    public void updateEnabled() {
        screenOnSwitch.setEnabled(agentSwitch.isChecked());
        userPresentSwitch.setEnabled(agentSwitch.isChecked());
    }

    @Override
    public void onDestroyView() {
        agentSwitch.setOnCheckedChangeListener(null);
        screenOnSwitch.setOnCheckedChangeListener(null);
        userPresentSwitch.setOnCheckedChangeListener(null);
        super.onDestroyView();
    }
}
