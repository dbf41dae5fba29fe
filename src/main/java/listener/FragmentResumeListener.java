package listener;

/**
 * Implemented by the host activity; a fragment reports here when it is resumed.
 */
public interface FragmentResumeListener {

    void onFragmentResume(boolean resumed, int fragmentId);
}
