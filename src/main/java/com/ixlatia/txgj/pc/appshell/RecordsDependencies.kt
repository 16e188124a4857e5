/*
 * Groups the record and session services with the cloud image task and file transfer gateways so
 * they are passed around together as one value.
 */
package com.ixlatia.txgj.pc.appshell

import com.ixlatia.txgj.pc.core.network.CloudImageTaskGateway
import com.ixlatia.txgj.pc.core.network.FileTransferGateway
import com.ixlatia.txgj.pc.core.record.RecordService
import com.ixlatia.txgj.pc.core.session.SessionService

/**
 * Equality, hashing and copy compare all four members.
 */
data class RecordsDependencies(
    val recordService: RecordService,
    val sessionService: SessionService,
    val cloudImageTaskGateway: CloudImageTaskGateway,
    val fileTransferGateway: FileTransferGateway,
)
