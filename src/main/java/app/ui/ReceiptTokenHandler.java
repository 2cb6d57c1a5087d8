package app.ui;

/**
 * Response of token.receipt.post (a purchase receipt posted for a user token); status and body
 * are read by BaseResponse.
 */
public class ReceiptTokenHandler extends BaseResponse {
}
