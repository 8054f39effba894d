/*
 * Passes a nullable orgId, null included, unchanged to setSelectedOrg on the held view model.
 */
package com.selnenix.vl.directory.create

private class SetSelectedOrgReference(
    private val receiver: DirectoryCreateListingViewModel,
) : Function1<Int?, Unit> {
    override fun invoke(orgId: Int?) {
        receiver.setSelectedOrg(orgId)
    }
}
