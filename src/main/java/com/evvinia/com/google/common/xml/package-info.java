/**
 * Package defaults: parameters are non-null, and ignored return values get flagged.
 */
@CheckReturnValue
@ParametersAreNonnullByDefault
package com.evvinia.com.google.common.xml;

import com.google.errorprone.annotations.CheckReturnValue;

import javax.annotation.ParametersAreNonnullByDefault;
