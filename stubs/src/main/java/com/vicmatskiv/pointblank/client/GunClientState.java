// Stand-in for com.vicmatskiv.pointblank.client.GunClientState: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.client;

public class GunClientState {
}
