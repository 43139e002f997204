package com.obririo.powerinlock.dialogfragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obririo.powerinlock.R
import com.obririo.powerinlock.databinding.DialogFragmentVersionUpdateBinding

/**
 * Tells the user that a newer version of the app is out, as LoginActivity's version check finds.
 * The layout is bound through DialogFragmentVersionUpdateBinding, which hides Later when the update
 * is mandatory and routes the two buttons' clicks here. Back cannot dismiss it: Later is the only
 * way on.
 */
class VersionUpdateDialogFragment : DialogFragment() {

    interface OnUpdateDialogListener {
        fun onUpdateLaterClicked()
    }

    private var listener: OnUpdateDialogListener? = null

    /**
     * Read by the binding. A mandatory update leaves no way past the dialog but the update.
     */
    val isUpdateMandatory: Boolean
        get() = arguments?.getBoolean(ARG_MANDATORY) ?: false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val binding = DialogFragmentVersionUpdateBinding.inflate(inflater, container, false)
        binding.dialog = this
        binding.title.setText(
                if (isUpdateMandatory) R.string.dialog_version_update_mandatory
                else R.string.dialog_version_update_available)
        return binding.root
    }

    fun onUpdateLaterButtonClicked() {
        listener?.onUpdateLaterClicked()
    }

    /**
     * Opens the app's page in the store app, or on the store's web site when no store app is there.
     * The dialog stays; LoginActivity checks the version again when it resumes.
     */
    fun onUpdateNowButtonClicked() {
        val packageName = requireContext().packageName
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    companion object {
        private const val ARG_MANDATORY = "UpdateMandatory"

        fun newInstance(listener: OnUpdateDialogListener, mandatory: Boolean): VersionUpdateDialogFragment {
            val fragment = VersionUpdateDialogFragment()
            fragment.listener = listener
            fragment.arguments = Bundle().apply { putBoolean(ARG_MANDATORY, mandatory) }
            fragment.isCancelable = false
            return fragment
        }
    }
}
