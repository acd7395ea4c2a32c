// Stand-in for com.hzhj.openads.domain.HJAdError of the closed ad SDK: the error passed to the
// load/play error callbacks; AdManager reads none of it.
package com.hzhj.openads.domain

class HJAdError
