// Stand-in for com.vicmatskiv.pointblank.client.GunStateListener: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.client;

public interface GunStateListener {
}
