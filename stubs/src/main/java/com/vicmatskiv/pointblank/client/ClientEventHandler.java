// Stand-in for com.vicmatskiv.pointblank.client.ClientEventHandler: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.client;

public class ClientEventHandler {
}
