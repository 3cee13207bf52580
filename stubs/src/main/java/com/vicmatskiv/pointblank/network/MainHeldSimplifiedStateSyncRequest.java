// Stand-in for com.vicmatskiv.pointblank.network.MainHeldSimplifiedStateSyncRequest: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.network;

public class MainHeldSimplifiedStateSyncRequest {
}
