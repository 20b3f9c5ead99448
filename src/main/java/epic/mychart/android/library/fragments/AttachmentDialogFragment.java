/*
 * Shows a list dialog of attachment sources, filtered by four boolean arguments, and passes the
 * chosen source to a permission request. newInstance stores the flags in the arguments.
 * onCreateDialog reads them back and builds the visible labels, filling the options array in
 * parallel so that a tapped row index maps to its AttachmentOption. The hosting activity must
 * implement AttachmentListener: onAttach enforces this, each permission request takes its callback
 * from the listener, and cancelling the dialog calls onAttachmentCancelled.
 */
package epic.mychart.android.library.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.utilities.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class AttachmentDialogFragment extends DialogFragment
{
    public enum AttachmentOption
    {
        ImagePick,
        ImageTake,
        VideoPick,
        VideoTake,
        FilePick,
        None
    }

    /**
     * Maps each dialog row position to its option. Five slots cover the most rows the dialog can
     * list (every flag true gives ImageTake, ImagePick, VideoTake, VideoPick, FilePick). Slots
     * left unfilled keep None, which does nothing when tapped.
     */
    private final AttachmentOption[] options = new AttachmentOption[] {
            AttachmentOption.None,
            AttachmentOption.None,
            AttachmentOption.None,
            AttachmentOption.None,
            AttachmentOption.None
    };
    /**
     * Set in onAttach and cleared in onDetach, so it is only usable while the fragment is
     * attached.
     */
    private AttachmentListener listener;

    /**
     * The flags go into the arguments bundle rather than fields, so they are still available when
     * the system recreates the fragment.
     */
    public static AttachmentDialogFragment newInstance(boolean canCapture, boolean allowImage, boolean allowVideo, boolean allowFile)
    {
        AttachmentDialogFragment frag = new AttachmentDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("canCapture", canCapture);
        args.putBoolean("allowImage", allowImage);
        args.putBoolean("allowVideo", allowVideo);
        args.putBoolean("allowFile", allowFile);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Ensure that the parent activity implements the AttachmentListener
        if (!(context instanceof AttachmentListener))
        {
            // Failing at attach time exposes a host without the listener immediately, not later
            // when a row tap or a cancel needs it.
            throw new ClassCastException(context.toString()
                    + " must implement " + AttachmentListener.class.getName());
        }

        listener = (AttachmentListener)context;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Only a real cancel, such as the back button or a tap outside the dialog, reaches here;
        // choosing a row dismisses the dialog without a cancel.
        listener.onAttachmentCancelled();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        if (listener != null)
        {
            listener = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Each flag defaults to false when absent, so a missing argument hides its rows.
        boolean canCapture = getArguments().getBoolean("canCapture", false);
        boolean allowImage = getArguments().getBoolean("allowImage", false);
        boolean allowVideo = getArguments().getBoolean("allowVideo", false);
        boolean allowFile = getArguments().getBoolean("allowFile", false);

        // Build list of items based on allowed item types
        int index = 0;
        // Labels and options are added in the same order at the same index, which keeps
        // items.get(i) and options[i] in step. For example, canCapture false with allowImage and
        // allowFile true gives the rows "choose photo" and "choose document", with options[0] =
        // ImagePick and options[1] = FilePick.
        List<CharSequence> items = new ArrayList<>();
        if (canCapture && allowImage) {
            items.add(getString(R.string.wp_attach_addmenuphoto));
            options[index] = AttachmentOption.ImageTake;
            index++;
        }

        if (allowImage) {
            items.add(getString(R.string.wp_attach_addmenuchoosephoto));
            options[index] = AttachmentOption.ImagePick;
            index++;
        }

        if (canCapture && allowVideo) {
            items.add(getString(R.string.wp_attach_addmenuvideo));
            options[index] = AttachmentOption.VideoTake;
            index++;
        }

        if (allowVideo) {
            items.add(getString(R.string.wp_attach_addmenuchoosevideo));
            options[index] = AttachmentOption.VideoPick;
            index++;
        }

        // FilePick is always the last possible row, so the index does not need advancing after it.
        if (allowFile) {
            items.add(getString(R.string.wp_attach_addmenuchooserdocument));
            options[index] = AttachmentOption.FilePick;
        }

        // Convert items list to CharSequence[]
        CharSequence[] asArray = new CharSequence[items.size()];
        asArray = items.toArray(asArray);

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(R.string.wp_attach_addmenutitle);
        // which is the tapped row position and indexes options directly, relying on the parallel
        // order built above.
        adb.setItems(asArray, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which)
            {
                // Invoke the appropriate permission requests
                switch (options[which])
                {
                    case ImageTake:
                        // Capturing a photo asks for camera and storage write permission. The cast
                        // requires the host to be a MyChartActivity, and the listener supplies the
                        // callback that receives the outcome.
                        PermissionUtil.requestPermissionsSimple((MyChartActivity)getActivity(),
                                new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                                R.string.wp_permissions_photo_error_title,
                                R.string.wp_permissions_photo_take_error_message,
                                listener.getImageTakePermissions());
                        break;
                    case ImagePick:
                        // Picking an existing image asks only for storage write permission and
                        // uses the photo-select error strings.
                        PermissionUtil.requestPermissionsSimple((MyChartActivity)getActivity(),
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                                R.string.wp_permissions_photo_select_error_title,
                                R.string.wp_permissions_photo_select_error_message,
                                listener.getImagePickPermissions());
                        break;
                    case VideoTake:
                        // Video capture needs the same two permissions as photo capture but shows
                        // the video error strings if they are denied.
                        PermissionUtil.requestPermissionsSimple((MyChartActivity)getActivity(),
                                new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                                R.string.wp_permissions_video_error_title,
                                R.string.wp_permissions_video_error_message,
                                listener.getVideoTakePermissions());
                        break;
                    case VideoPick:
                        PermissionUtil.requestPermissionsSimple((MyChartActivity)getActivity(),
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                                R.string.wp_permissions_video_select_error_title,
                                R.string.wp_permissions_video_select_error_message,
                                listener.getVideoPickPermissions());
                        break;
                    case FilePick:
                        PermissionUtil.requestPermissionsSimple((MyChartActivity)getActivity(),
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                                R.string.wp_permissions_file_select_error_title,
                                R.string.wp_permissions_file_select_error_message,
                                listener.getFilePickPermissions());
                        break;
                    case None:
                        break;
                }
            }
        });

        return adb.create();
    }

    /**
     * Implemented by the host activity. Each getter returns the callback handed to the matching
     * permission request when its row is chosen.
     */
    public interface AttachmentListener
    {
        void onAttachmentCancelled();

        PermissionUtil.PermissionCallback getImageTakePermissions();
        PermissionUtil.PermissionCallback getImagePickPermissions();

        PermissionUtil.PermissionCallback getVideoTakePermissions();
        PermissionUtil.PermissionCallback getVideoPickPermissions();

        PermissionUtil.PermissionCallback getFilePickPermissions();
    }
}
