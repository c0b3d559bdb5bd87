<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:param name="pVersion"/>
  <xsl:param name="pFOld"/>

  <xsl:template match="/SCHEMABUILD">
    <html>
      <head>
        <title><xsl:value-of select="@NAME"/> Schema <xsl:value-of select="$pVersion"/> Release Notes</title>
      </head>
      <body>
        <h1><xsl:value-of select="@NAME"/> Schema <xsl:value-of select="$pVersion"/> Release Notes</h1>
        <p>Changes since version <xsl:value-of select="$pFOld"/></p>
        <table border="1">
          <tr><th>CR</th><th>Target</th><th>File</th><th>Description</th></tr>
          <xsl:for-each select="CHANGE">
            <tr>
              <td><xsl:value-of select="@CR"/></td>
              <td><xsl:value-of select="@TARGET"/></td>
              <td><xsl:value-of select="@FILE"/></td>
              <td><xsl:value-of select="DESCRIPTION"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
