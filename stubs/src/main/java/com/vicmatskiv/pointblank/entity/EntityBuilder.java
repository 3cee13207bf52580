// Stand-in for com.vicmatskiv.pointblank.entity.EntityBuilder: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.entity;

public class EntityBuilder<T, U> {
}
