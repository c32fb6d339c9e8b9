<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:param name="title"/>
<xsl:template match="/"><names title="{$title}"><xsl:for-each select="//Row"><n><xsl:value-of select="Column[1]"/></n></xsl:for-each></names></xsl:template>
</xsl:stylesheet>
