/* Stand-in for the MEI EBDS library (no registry serves it): see Acceptor and the README. */
package com.meiglobal.ebds.api.pub;

public enum BNFErrorStatus { NoError, CartridgeRemoved, CoveredStubOut, MotorStall, StubOut, TooManyRejects }
