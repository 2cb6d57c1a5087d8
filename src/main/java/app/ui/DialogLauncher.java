package app.ui;

public class DialogLauncher {

    /**
     * Opens the picker with the light theme; results go to listener.
     */
    public static void show(final SupportFragmentManager fragmentManager,
                            final BasePickerDialogFragment.PickerListener listener) {
        new PickerBuilder()
                .setFragmentManager(fragmentManager)
                .setListener(listener)
                .setStyle(R.style.BetterPickersDialogFragmentLight)
                .show();
    }

}
