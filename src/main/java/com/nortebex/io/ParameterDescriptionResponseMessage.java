/*
 * Reads ParameterDescription, the list of type codes of a statement's parameters, into an int
 * array in wire order.
 */
package com.nortebex.io;

import java.io.IOException;

/**
 * ParameterDescription 't'. Layout: PG, Int16 n, Int32[n] parameter type codes.
 */
public final class ParameterDescriptionResponseMessage extends ResponseMessage {
    private int[] m_typeOids;

    protected ParameterDescriptionResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // The mask reads the Int16 count as unsigned, so 0xFFFF gives 65535 rather than -1; a
        // count of 0 gives an empty array.
        m_typeOids = new int[m_vStream.ReceiveIntegerR(2) & 0xFFFF];
        for (int i = 0; i < m_typeOids.length; i++) {
            m_typeOids[i] = m_vStream.ReceiveIntegerR(4);
        }
    }

    /**
     * This returns the stored array itself, so a caller that changes it changes this message.
     */
    public int[] getTypeOids() {
        return m_typeOids;
    }

    @Override
    public MessageType getType() {
        return MessageType.ParameterDescription;
    }
}
