/*
 * Focus listener shared by many screens, with kind choosing which target type to cast to and what
 * to do. Kinds 0 to 7 call the screen's trackFocus once, on first focus, guarded by a flag or
 * remembered field that is set just before the call; losing focus changes nothing in those
 * branches. Kind 8 shows or hides a search clear button to match focus. Any other kind passes the
 * event on to an InputPanelManager's listeners. The target must be of the type its kind expects,
 * because each branch casts it without a check.
 */
package app.callbacks;

import android.view.View;

import app.ui.InputPanelManager;

import club.bradelix.dianjian.activity.CheckTelActivity;
import club.bradelix.dianjian.activity.CreateTopicActivity;
import club.bradelix.dianjian.activity.MaskActivity;
import club.bradelix.dianjian.activity.PostVoiceActivity;
import club.bradelix.dianjian.activity.PwdLoginActivity;
import club.bradelix.dianjian.activity.RegisterFillInfoStep1Activity;
import club.bradelix.dianjian.activity.RequestWithSimpleTextActivity;
import club.bradelix.dianjian.activity.ResetTelActivity;
import club.bradelix.dianjian.activity.SelectLocationActivity;
import club.bradelix.dianjian.R;

public final class FocusChangeDispatcher implements View.OnFocusChangeListener {
    public final Object target;
    /**
     * Each of 0 to 8 selects a screen; every higher value is treated as InputPanelManager.
     */
    public final int kind;

    public FocusChangeDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        switch (kind) {
            case 0: {
                final CheckTelActivity self = (CheckTelActivity) target;
                if (hasFocus) {
                    // sendingCode is set here and not cleared, so the phone row is passed to
                    // trackFocus only on the first focus.
                    if (!self.sendingCode) {
                        self.sendingCode = true;
                        self.trackFocus(self.findViewById(R.id.ac_login_tel_ll), false);
                    }
                } else {
                    int o = CheckTelActivity.DEFAULT_FLAG;
                }
                break;
            }
            case 1: {
                CreateTopicActivity self = (CreateTopicActivity) target;
                if (hasFocus) {
                    // The guard here is the remembered field, not a boolean. trackFocus runs again
                    // only after focusedEdit has been pointed at another field.
                    if (self.focusedEdit != self.nameEdit) {
                        self.focusedEdit = self.nameEdit;
                        self.trackFocus(self.nameEdit, false);
                    }
                } else {
                    int ms = CreateTopicActivity.DEFAULT_ACTION;
                }
                break;
            }
            case 2: {
                MaskActivity self = (MaskActivity) target;
                if (hasFocus) {
                    if (!self.selectionChanged) {
                        self.selectionChanged = true;
                        // Passes the layout around the nickname field, not the focused view
                        // itself, to trackFocus.
                        self.trackFocus(self.findViewById(R.id.ac_mask_nickname_ll), false);
                    }
                } else {
                    int o = MaskActivity.PERMISSION_REQUEST;
                }
                break;
            }
            case 3: {
                final PostVoiceActivity self = (PostVoiceActivity) target;
                if (hasFocus) {
                    if (!self.pendingFinish) {
                        self.pendingFinish = true;
                        // Stores minus 40 dp in pixels; with a density of 3.0 that is -120. It is
                        // set before trackFocus so the call already sees it.
                        self.keyboardState = -(int) (self.density * 40.0f);
                        self.trackFocus(self.findViewById(R.id.ac_pv_et_btm), false);
                    }
                } else {
                    int o = PostVoiceActivity.defaultIndex;
                }
                break;
            }
            case 4: {
                final PwdLoginActivity self = (PwdLoginActivity) target;
                if (hasFocus) {
                    // The flag is set here and never cleared in this listener, so the password row
                    // is tracked only once.
                    if (!self.unusedFlag) {
                        self.unusedFlag = true;
                        self.trackFocus(self.findViewById(R.id.ac_pwd_login_pwd_ll), false);
                    }
                } else {
                    int o = PwdLoginActivity.DEFAULT_MODE;
                }
                break;
            }
            case 5: {
                final RegisterFillInfoStep1Activity self = (RegisterFillInfoStep1Activity) target;
                if (hasFocus) {
                    if (!self.dirty) {
                        self.dirty = true;
                        // Tracks the age row layout on first focus; dirty stays true afterwards,
                        // so later focus changes do nothing.
                        self.trackFocus(self.findViewById(R.id.ac_regi_fill_info_step1_age_ll), false);
                    }
                } else {
                    int o = RegisterFillInfoStep1Activity.defaultCode;
                }
                break;
            }
            case 6: {
                RequestWithSimpleTextActivity self = (RequestWithSimpleTextActivity) target;
                if (hasFocus) {
                    if (!self.unusedFlag) {
                        self.unusedFlag = true;
                        // Unlike the layout-based branches, this passes the edit text itself and
                        // true as the second argument.
                        self.trackFocus(self.inputEdit, true);
                    }
                } else {
                    int rc = RequestWithSimpleTextActivity.DEFAULT_CODE;
                }
                break;
            }
            case 7: {
                final ResetTelActivity self = (ResetTelActivity) target;
                if (hasFocus) {
                    if (!self.unusedFlag) {
                        self.unusedFlag = true;
                        // Same once-only pattern as kind 4, using the reset phone row.
                        self.trackFocus(self.findViewById(R.id.ac_reset_tel_ll), false);
                    }
                } else {
                    int o = ResetTelActivity.DEFAULT_CODE;
                }
                break;
            }
            case 8: {
                SelectLocationActivity self = (SelectLocationActivity) target;
                if (!hasFocus) {
                    // 4 is View.INVISIBLE, so the clear button keeps its space in the layout while
                    // hidden. Each visibility call is made only when the state actually changes.
                    if (self.searchClear.getVisibility() == View.VISIBLE) {
                        self.searchClear.setVisibility(4);
                    }
                } else if (self.searchClear.getVisibility() != View.VISIBLE) {
                    self.searchClear.setVisibility(View.VISIBLE);
                }
                break;
            }
            default: {
                InputPanelManager self = (InputPanelManager) target;
                // pendingShow mirrors the latest focus state; the event is then forwarded
                // unchanged to every registered listener, in list order.
                self.pendingShow = hasFocus;
                for (View.OnFocusChangeListener r : self.focusListeners) {
                    r.onFocusChange(v, hasFocus);
                }
                break;
            }
        }
    }
}
