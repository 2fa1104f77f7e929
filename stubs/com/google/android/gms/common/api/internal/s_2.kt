// Stand-in for gRPC MethodDescriptor's static builder entry as the merged code calls it (returns the field-style builder).
package com.google.android.gms.common.api.internal

import app.dispatch.CallDescriptorBuilder
import io.grpc.MethodDescriptor

object s_2 {
    @JvmStatic fun c() = CallDescriptorBuilder()
    @JvmStatic fun b(service: String, method: String): String = MethodDescriptor.generateFullMethodName(service, method)
}
