/*
 * Server command names, covering config and item downloads, sales and refund exports, employee
 * sign-in and pictures.
 */
package au.com.lanvidex.posterminal;

enum TSrvCMD {
    GetConfig,
    GetItems,
    updateCustomers,
    ExportSales,
    GetTicketsData,
    updateTopUps,
    UpdateAllData,
    CheckTicket,
    CheckAppVersion,
    CheckUpdates,
    getItemPictures,
    SignInEmployee,
    SignOutEmployee,
    WhatsNew,
    UpdateProcessedTopUps,
    UploadPictures,
    ExportRefunds, getItemPicture
}
