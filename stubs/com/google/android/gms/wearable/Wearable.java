/*
 * Stand-in for Google Play services Wearable: Wearable, its data, node and message APIs. No watch
 * is paired here: the node list is empty, and data items and messages reach no node (a message
 * answers TARGET_NODE_NOT_CONNECTED, a data item is accepted and kept by no one).
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;

public final class Wearable {
    public static final Api<?> API = new Api<Object>("Wearable.API");

    /** The status a message to a node that is not connected answers. */
    static final int TARGET_NODE_NOT_CONNECTED = 4000;

    private Wearable() {
    }

    private static Status statusFor(GoogleApiClient client) {
        return new Status(client != null && client.isConnected() ? CommonStatusCodes.SUCCESS : CommonStatusCodes.API_NOT_CONNECTED);
    }

    public static final DataApi DataApi = new DataApi() {
        @Override
        public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
            final Status status = statusFor(client);
            return new PendingResult<DataItemResult>(new DataItemResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }
    };

    public static final NodeApi NodeApi = new NodeApi() {
        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            final Status status = statusFor(client);
            return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
                @Override
                public List<Node> getNodes() {
                    return Collections.emptyList();
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }
    };

    public static final MessageApi MessageApi = new MessageApi() {
        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
            final Status status = client != null && client.isConnected()
                    ? new Status(TARGET_NODE_NOT_CONNECTED, "No node " + nodeId)
                    : new Status(CommonStatusCodes.API_NOT_CONNECTED);
            return new PendingResult<SendMessageResult>(new SendMessageResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }
    };

    public interface DataApi {
        PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request);

        /**
         * Only a status is carried here, unlike the real result, which also gives the stored data
         * item.
         */
        interface DataItemResult extends Result {
        }
    }

    public interface NodeApi {
        PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client);

        interface GetConnectedNodesResult extends Result {
            List<Node> getNodes();
        }
    }
}
