package app.ui;

/**
 * One round of the bitsliced cipher over a block. The rounds name their entry point differently
 * (processBlock, process, transform); each overrides its own and the others do nothing. Nothing
 * in the app runs them.
 */
interface BlockTransform {
    default void processBlock(byte[] input, byte[] output) {
    }

    default void process(byte[] input, byte[] output) {
    }

    default void transform(byte[] input, byte[] output) {
    }
}
