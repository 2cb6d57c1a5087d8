package app.ui;

/**
 * Class returning the placeholder cover with {@link IntValueHolder}
 *
 */
public class PlaceholderCoverFactory {

    /**
     * Returns a new holder on each call, set to the placeholder album drawable resource.
     */
    public static IntValueHolder createPlaceholderCover(){
        IntValueHolder result = new IntValueHolder();
        result.setValue(R.drawable.placeholder_album);
        return result;
    }
}
