package com.sytario.taxidriver.services

import com.sytario.taxidriver.R

/**
 * وضعیت ارسال GPS.
 *
 * @property descriptionRes رشتهٔ مربوط به وضعیت (از [R.string]).
 */
enum class GpsSendState(val descriptionRes: Int) {
    /**
     * Entries hold resource ids rather than text, so the shown message follows the device locale.
     */
    Sending(R.string.gps_state_sending),
    NoGpsProvider(R.string.gps_state_no_provider),
    NoFix(R.string.gps_state_no_fix),
    NoInternet(R.string.gps_state_no_internet),
    AccountProblem(R.string.gps_state_account_problem),
    PermissionDenied(R.string.gps_state_permission_denied),
}
