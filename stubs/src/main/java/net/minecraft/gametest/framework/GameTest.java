// Stand-in for Minecraft's @GameTest: marks a game test method with its template, batch and timeout.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    String templateNamespace() default "";

    String m_177046_() default "";

    String m_177043_() default "defaultBatch";

    int m_177042_() default 100;
}
