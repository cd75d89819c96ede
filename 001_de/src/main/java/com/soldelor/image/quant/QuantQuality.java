/*
 * Names three quantization quality levels, declared in order BEST, MEDIUM, WORST.
 */
package com.soldelor.image.quant;

public enum QuantQuality {
	BEST, MEDIUM, WORST;
}
