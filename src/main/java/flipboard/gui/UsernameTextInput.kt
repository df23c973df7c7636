/*
 * A Material text input for picking a username that checks every text change locally and asks the
 * server whether a well-formed name is free. validate() runs its checks in a fixed order: current
 * name, empty, length, characters, then the last server answer. The first check that applies sets
 * the helper or error text and hasValidInput. Well-formed text triggers an availability request
 * after 500 ms of quiet. The answer is stored in lastResponse and validated again, and
 * onStateChanged fires after each validation so the host can read the new state.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo

import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding4.widget.textChanges

import extensions.observeOnMain
import extensions.subscribeOnIo
import flipboard.core.R
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import rx.SubscriberCallback

import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class UsernameTextInput(context: Context, attrs: AttributeSet) : TextInputLayout(context, attrs) {
    /**
     * Stays true until the first validation runs, and only validate() changes it.
     */
    var hasValidInput: Boolean = true
        private set

    /**
     * The setter validates again at once, so the status reflects the new empty-input rule.
     */
    var allowEmptyInput: Boolean = false
        set(value) {
            field = value
            validate()
            onStateChanged()
        }

    /**
     * The latest availability answer. It counts only while its username equals the current text.
     */
    private var lastResponse: CheckUsernameResponse? = null

    /**
     * An in-progress check is shown as helper text rather than as an error, so "checking" does not
     * look like a failure.
     */
    private fun updateStatus(valid: Boolean, resId: Int, isInProgress: Boolean = false) {
        if (valid || isInProgress) {
            helperText = context.getString(resId)
            error = null
        } else {
            helperText = null
            error = context.getString(resId)
        }
    }

    private fun validate(): Boolean {
        val username = editText?.text?.toString() ?: ""
        // The local copy lets the compiler smart-cast the response to non-null in the equality
        // branch below.
        val lastResponse = lastResponse
        val isValid = when {
            // The user's current username is accepted without any server check.
            username == FlipboardManager.instance.user.getUsernameForService("flipboard") -> {
                updateStatus(true, R.string.fl_account_username_status_current)
                true
            }
            username.isEmpty() -> {
                if (allowEmptyInput) {
                    updateStatus(true, R.string.optional)
                    true
                } else {
                    updateStatus(false, R.string.fl_account_reason_required)
                    false
                }
            }
            // For example, "ab" is rejected as too short and a 16-character name as too long.
            username.length < 3 -> {
                updateStatus(false, R.string.fl_account_reason_too_short)
                false
            }
            username.length > 15 -> {
                updateStatus(false, R.string.fl_account_reason_too_long)
                false
            }
            // Length has already passed here, so only the characters can fail. For example,
            // "john.doe" fails.
            !isValidUsername(username) -> {
                updateStatus(false, R.string.fl_account_reason_invalid_characters)
                false
            }
            username == lastResponse?.username -> {
                if (lastResponse.available) {
                    updateStatus(true, R.string.fl_account_username_status_available)
                    true
                } else {
                    updateStatus(false, R.string.fl_account_reason_taken)
                    false
                }
            }
            else -> {
                // A well-formed name with no matching answer counts as invalid, so hasValidInput
                // stays false until the server replies.
                updateStatus(false, R.string.fl_account_username_status_checking, true)
                false
            }
        }
        hasValidInput = isValid
        return isValid
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        editText?.apply {
            // This replaces all imeOptions with a request for an ASCII keyboard.
            imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII
            // Every change is validated first. Only well-formed text is debounced and sent, and
            // switchMap drops a pending request once newer text arrives.
            textChanges()
                    .doOnNext {
                        validate()
                        onStateChanged()
                    }
                    .filter { isValidUsername(it) }
                    .debounce(500, TimeUnit.MILLISECONDS)
                    .switchMap { input ->
                        FlipboardManager.instance.flapClient.api
                                .checkUsernameAvailability(input.toString())
                                .subscribeOnIo()
                                // Ignore answers for text that has changed in the meantime
                                .filter { it.username == text.toString() }
                                .observeOnMain()
                                .doOnNext {
                                    // Runs on the main thread, so storing the answer and updating
                                    // the views here is in order.
                                    lastResponse = it
                                    validate()
                                    onStateChanged()
                                }
                    }
                    .subscribe(SubscriberCallback())
        }
    }

    /**
     * Called after every validation, including those triggered by the allowEmptyInput setter and
     * server replies.
     */
    var onStateChanged: () -> Unit = {}

    companion object {
        /**
         * Allows 3 to 15 letters, digits or underscores, and matches() requires the whole string
         * to fit.
         */
        private val usernamePattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")
        private val partialUsernamePattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")

        /**
         * For example, "a_b1" passes, while "ab" and "a-b" fail.
         */
        internal fun isValidUsername(username: CharSequence) = username.checkUsernameFormat()
        private fun CharSequence.checkUsernameFormat() = !isBlank() && usernamePattern.matcher(this).matches()
    }
}
