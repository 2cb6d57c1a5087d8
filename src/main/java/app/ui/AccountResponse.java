package app.ui;

import com.landalor.android.model.user.MXMCoreAccount;

import org.json.JSONException;

/**
 * A custom response implementation used to receive a {@link MXMCoreAccount} from the JSON
 * obtained from the API request.
 */
public class AccountResponse extends BaseResponse {

    //region BaseResponse implementation
    @Override
    public Object getData() {
        return getAccount();
    }

    @Override
    public void parse(final String contents) throws JSONException {
        // super.parse runs first so that the status code and body reflect these contents.
        super.parse(contents);
        if (getStatusCode().isSuccess()) {
            available = 1;
            data = MXMCoreAccount.fromJson(getBody());
        } else {
            data = new MXMCoreAccount(getStatusCode().getCode());
            available = 0;
        }
    }
    //endregion

    //region GETTERS

    public MXMCoreAccount getAccount() {
        MXMCoreAccount account = (MXMCoreAccount) super.getData();
        if (account == null) {
            account = new MXMCoreAccount(703);
        }
        if (getStatusCode() != null) {
            account.setStatus(getStatusCode());
        }
        return account;
    }
    //endregion
}
