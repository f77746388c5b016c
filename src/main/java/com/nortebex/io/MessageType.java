/*
 * Names each message kind the driver exchanges, grouped by the comments into backend messages read
 * from the server and frontend messages sent to it. Each message class reports its kind through
 * getType, as AuthOAuth, AuthSessionTransfer, Redirect, Password and Startup are returned by the
 * classes here.
 */
package com.nortebex.io;

public enum MessageType {
    //Backend
    AuthCrypt
    , AuthK5
    , AuthGSS
    , AuthGSSContinue
    , AuthHash
    , AuthOAuth
    , AuthOk
    , AuthPassword
    , AuthPasswordChanged
    , AuthPasswordExpired
    , AuthPasswordGrace
    , AuthSCM
    , AuthSessionTransfer
    , BindComplete
    , CloseComplete
    , CommandComplete
    , CommandDescription
    , CopyIn
    , DataRow
    , EmptyQuery
    , ServerEndOfBatch
    , Error
    , KeyData
    , LoadFile
    , NoData
    , Notice
    , Notification
    , ParameterDescription
    , ParameterStatus
    , ParseComplete
    , PortalSuspended
    , ReadyForQuery
    , Redirect
    , RowDescription
    , ServerCopyData
    , ServerCopyDone
    , VerifyFiles
    , WriteFile
    , LoadBalanceResponse
    , MarsResponse

    //Frontend
    , Bind
    , CancelRequest
    , Close
    , ClientCopyData
    , ClientCopyDone
    , CopyError
    , ClientEndOfBatch
    , CopyFail
    , Describe
    , Execute
    , Flush
    , Parse
    , Password
    , SimpleQuery
    , SSLRequest
    , Startup
    , Sync
    , Terminate
    , VerifiedFiles
    , LoadBalanceRequest
    , MarsRequest
}
